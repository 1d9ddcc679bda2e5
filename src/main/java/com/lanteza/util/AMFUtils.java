/*
 * Converts an array of plain Java values into AMFData parameters, one slot per element. Each
 * element is matched against a chain of instanceof checks, and the first match picks the item
 * constructor. An element that fails conversion gets a fallback string item and is logged, so one
 * bad value does not abort the rest.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils {

	/*
	 * convert plain Java params to AMFData types; unknown types become strings
	 * */

	public static AMFData[] convertParams(Object[] params) {
		// Null or empty input returns null, not an empty array.
		AMFData[] amfParams = null;
		if (params != null && params.length > 0) {
			amfParams = new AMFData[params.length];
			for (int i = 0; i < params.length; i++) {
				Object val = params[i];
				try {
					if (val == null) {
						// A null element becomes a default AMFDataItem, so the slot is still
						// filled.
						amfParams[i] = new AMFDataItem();
					} else if (val instanceof Double) {
						amfParams[i] = new AMFDataItem(((Double) val).doubleValue());
					} else if (val instanceof Float) {
						// Float is widened to double, Long stays long, and Short and Byte are
						// widened to int.
						amfParams[i] = new AMFDataItem(((Float) val).doubleValue());
					} else if (val instanceof Long) {
						amfParams[i] = new AMFDataItem(((Long) val).longValue());
					} else if (val instanceof Integer) {
						amfParams[i] = new AMFDataItem(((Integer) val).intValue());
					} else if (val instanceof Short) {
						amfParams[i] = new AMFDataItem(((Short) val).intValue());
					} else if (val instanceof Byte) {
						amfParams[i] = new AMFDataItem(((Byte) val).intValue());
					} else if (val instanceof Number) {
						// Any other Number, such as BigDecimal, goes through doubleValue and may
						// lose precision.
						amfParams[i] = new AMFDataItem(((Number) val).doubleValue());
					} else if (val instanceof Date) {
						amfParams[i] = new AMFDataItem((Date) val);
					} else if (val instanceof Boolean) {
						amfParams[i] = new AMFDataItem(((Boolean) val).booleanValue());
					} else if (val instanceof String) {
						amfParams[i] = new AMFDataItem((String) val);
					} else if (val instanceof StringBuffer) {
						amfParams[i] = new AMFDataItem(((StringBuffer) val).toString());
					} else if (val instanceof byte[]) {
						amfParams[i] = new AMFDataItem((byte[]) val);
					} else if (val instanceof ByteBuffer) {
						// array() returns the whole backing array regardless of position and
						// limit; a buffer with no accessible array throws, and the catch fills the
						// slot.
						amfParams[i] = new AMFDataItem(((ByteBuffer) val).array());
					} else if (val instanceof AMFData) {
						// Values already typed as AMFData are placed as the same instance.
						amfParams[i] = (AMFData) val;
					} else if (val instanceof AMFDataMixedArray) {
						amfParams[i] = (AMFData) val;
					} else if (val instanceof AMFDataArray) {
						amfParams[i] = (AMFDataArray) val;
					} else if (val instanceof AMFDataItem) {
						amfParams[i] = (AMFDataItem) val;
					} else if (val instanceof AMFDataList) {
						amfParams[i] = (AMFData) val;
					} else if (val instanceof AMFDataObj) {
						amfParams[i] = (AMFDataObj) val;
					} else {
						// Any unmatched type falls back to its toString() text.
						amfParams[i] = new AMFDataItem(val.toString());
					}
				} catch (Exception e) {
					// The catch also assigns the slot, so every index of the result is non-null.
					amfParams[i] = new AMFDataItem(Base64.copyValueOf("", -25 - -18));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.copyValueOf("", 89 + 104) + val.getClass().getName() + Base64.copyValueOf("", -21 - -2) + e.toString());
				}
			}
		}

		return amfParams;
	}

}
