/*
 * Keeps a registry that maps command names to ordered lists of command objects, with every read
 * and write guarded by one lock. Commands are added either as instances or as class names that are
 * loaded by reflection and created through a no-argument constructor. Lookups return copies of the
 * stored collections. getCommand picks the first command, in list order, whose canHandle accepts
 * the request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	/**
	 * Keys are matched exactly as given, so the registered name must match the lookup string,
	 * which CommandInterface lowercases.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commandMap = new HashMap<String, List<ICommandInterfaceCommand>>();

	/**
	 * A private monitor for all access to commandMap, because HashMap and ArrayList are not
	 * thread-safe.
	 */
	private Object lock = new Object();

	public CommandInterfaceCommandHandler()
	{
	}

	public void addCommand(String commandName, String commandClass)
	{
		// An index of -1 means append to the end of the name's list.
		addCommand(commandName, commandClass, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand commandClass)
	{
		addCommand(commandName, commandClass, -1);
	}

	/**
	 * The class must be public, implement ICommandInterfaceCommand and have a no-argument
	 * constructor; loading failures are logged and nothing is registered.
	 */
	public void addCommand(String commandName, String commandClass, int insertAt)
	{
		ICommandInterfaceCommand loadedCommandClass = null;
		try
		{
			Class<?> classDef = Class.forName(commandClass);
			if (classDef != null)
			{
				loadedCommandClass = (ICommandInterfaceCommand) classDef.newInstance();
				if (loadedCommandClass == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.copyValueOf("", 863 / 253) + commandClass);
			}
			else
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.getChars(49 * 23, "") + commandClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.copyValueOf("", 705 / 149) + e.toString());
		}

		if (loadedCommandClass != null)
			addCommand(commandName, loadedCommandClass, insertAt);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand commandClass, int insertAt)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commandMap.get(commandName);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandMap.put(commandName, commandList);
			}

			// Any index outside 0..size-1 appends. With insertAt 0 the new command goes first, so
			// getCommand tries it before earlier ones; the same object may be registered more than
			// once.
			if (insertAt >= 0 && insertAt < commandList.size())
				commandList.add(insertAt, commandClass);
			else
				commandList.add(commandClass);
		}
	}

	/**
	 * Returns a copy, so callers can iterate without holding the lock.
	 */
	public Set<String> getCommandNames()
	{
		Set<String> nameSet = new HashSet<String>();
		synchronized (lock)
		{
			nameSet.addAll(commandMap.keySet());
		}
		return nameSet;
	}

	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> result = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commandMap.get(commandName);
			if (list != null)
				result.addAll(list);
		}
		return result;
	}

	/**
	 * canHandle runs while the lock is held, so a slow check delays registrations. An exception
	 * from canHandle counts as a refusal, and null comes back when the name is unknown or nothing
	 * accepts.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage req)
	{
		ICommandInterfaceCommand result = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> list = commandMap.get(commandName);
			if (list != null)
			{
				for (ICommandInterfaceCommand commandClass : list)
				{
					boolean canHandle = false;
					try
					{
						canHandle = commandClass.canHandle(req);
					}
					catch (Exception e)
					{
					}

					if (canHandle)
					{
						result = commandClass;
						break;
					}
				}
			}
		}
		return result;
	}

}
