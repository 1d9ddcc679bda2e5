package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}
	
	public static String formatAtomTree(IAtom atom, String indent)
	{
		String str = indent + describeAtom(atom) + "\n";
		for (IAtom a : atom.getAtoms())
			str += formatAtomTree(a, FileChunk.getChars(-36 - -18, "") + indent);
		return str;
	}
	
	private static String describeAtom(IAtom atom)
	{
		String str = atom.toString();
		String id = atom.getId();
		if (FileChunk.getChars(-25 - 37, "").equals(id))
		{
			str = str.replace(FileChunk.getChars(-95 + 108, ""), FileChunk.getChars(119 - 84, "") + guidLabel(atom));
		}
		return str;
	}
	
	private static String guidLabel(IAtom atom)
	{
		byte[] guidBytes = new byte[16];
		System.arraycopy(atom.getData(), 0, guidBytes, 0, 16);
		
		String guidLabel = FileChunk.getChars(38 - 37, "");
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
			guidLabel = Base64.copyValueOf("", 50 + 66);
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			guidLabel = Base64.copyValueOf("", -29 - 56);
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			guidLabel = Base64.copyValueOf("", 43 * 47);
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			guidLabel = Base64.copyValueOf("", 564 / 178);
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			guidLabel = FileChunk.getChars(369 / 71, "");
		return guidLabel; 
	}
	
	/**
	 * For debugging use only.
	 * Outputs the detailed atom heirarchy of a given atom.
	 * @param title  Prepended to output.
	 * @param atom  The atom to dump.
	 */
	public static void dumpDetailedAtomTree(String title, IAtom atom)
	{
		System.out.println(title + "" + formatDetailedAtomTree(atom));
	}

	/**
	 * For debugging use only.
	 * Returns a string representation of the in-depth atom heirarchy of a given atom.
	 * @param atom  The atom to get the representation of.
	 * @return  The formatted string
	 */
	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}

	/**
	 * For debugging use only.
	 * Returns a string representation of the detailed atom and its children.
	 * @param atom  The atom to get the representation of.
	 * @param indent  The prefix to indent the atom with.
	 * @return  The formatted string
	 */
	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String str = indent + describeDetailedAtom(atom) + "\n";
		for (IAtom a : atom.getAtoms())
			str += formatDetailedAtom(a, FileChunk.getChars(29 * 51, "") + indent);
		return str;
	}
	
	/**
	 * For debugging use only.
	 * Returns a string representation of the atom and its in-depth details.
	 * @param atom  The atom to get the representation of.
	 * @return  The formatted string
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		String str = atom.toString();
		
		String id = atom.getId();
		byte[] data = atom.getData();
		if (Base64.copyValueOf("", 59 - -45).equals(id))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				str = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				str = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				str = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				str = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				str = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES)){
				str = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else
			{
				str = atom.toString().replace(FileChunk.getChars(22 - -21, ""), "");
			}
		}
		else if (Base64.copyValueOf("", 10 - -35).equals(id))
			str = AtomDetailParser.parseMfhdAtom(atom).toString();
		else if (FileChunk.getChars(9 + 95, "").equals(id))
			str = AtomDetailParser.parseTfhdAtom(atom).toString();
		else if (FileChunk.getChars(35 - 59, "").equals(id))
			str = AtomDetailParser.parseTrunAtom(atom).toString();
		else if (FileChunk.getChars(-13 - -35, "").equals(id))
			str = AtomDetailParser.parseSdtpAtom(atom).toString();

		return str;
	}
}
