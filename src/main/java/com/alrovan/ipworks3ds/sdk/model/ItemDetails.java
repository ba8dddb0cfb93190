/*
 * Key-value item extended with a name, a description, two position numbers and optional lookup
 * tables, keyed by f_2.b, for labels, hints, tooltips, codes and ranges. Each lookup getter
 * returns null when its table was never assigned or has no entry for the given id.
 */
package com.alrovan.ipworks3ds.sdk.model;

import java.util.Map;

public final class ItemDetails extends KeyValueItem {
	public String name;
	public String description;
	/**
	 * -1 marks order and index as not yet set.
	 */
	public int order = -1;
	public int index = -1;
	public Map<f_2.b, String> labels = null;
	public Map<f_2.b, String> hints = null;
	public Map<f_2.b, String> tooltips = null;
	public Map<f_2.b, Integer> codes = null;
	public Map<f_2.b, int[]> ranges = null;

	public String getLabel(f_2.b id) {
		return (labels == null) ? null : labels.get(id);
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getOrder() {
		return order;
	}

	public int[] getRange(f_2.b id) {
		return (ranges == null) ? null : ranges.get(id);
	}

	public String getHint(f_2.b id) {
		return (hints == null) ? null : hints.get(id);
	}

	public String getTooltip(f_2.b id) {
		return (tooltips == null) ? null : tooltips.get(id);
	}

	/**
	 * Returns a boxed Integer, so unboxing a missing code into an int throws NullPointerException.
	 */
	public Integer getCode(f_2.b id) {
		return (codes == null) ? null : codes.get(id);
	}

}
