/*
 * Describes one camera setting for display and editing: its name, label, a kind code, a radix, a
 * value range, optional choice names with labels, and a Setting holding the current value. Each
 * constructor picks the kind and the matching fields by its overload, and every constructor
 * creates a fresh Setting, so no two descriptors share one value object.
 */
package com.ElnoNo.NetCAM;

/**
 * A CameraSetting describes a single camera setting.
 */

public final class CameraSetting {
	protected String name;
	protected String label;
	/**
	 * Set by the constructor used: 0 by default, 1 for name and label only, 2 for a numeric range,
	 * 3 for a choice list and 5 for the char overload.
	 */
	protected int kind;
	protected int radix;
	protected int minValue;
	protected int maxValue;
	/**
	 * Stored as passed in by the choice constructor and null for every other kind.
	 */
	protected String[] choices;
	protected String[] choiceLabels;
	protected Setting value;

	public CameraSetting () {
            name = null;
            label = null;
            kind = 0;
            radix = 0;
            minValue = 0;
            maxValue = 0;
            choices = null;
            choiceLabels = null;
            value = new Setting();
	}

	public CameraSetting (String name, String label) {
            this.name = name;
            this.label = label;
            this.kind = 1;
            this.radix = 0;
            this.minValue = 0;
            this.maxValue = 0;
            this.choices = null;
            this.choiceLabels = null;
            this.value = new Setting();
        }

	public CameraSetting (String name, String label, int min, int max) {
	    this.name = name;
	    this.label = label;
	    this.kind = 2;
	    this.radix = 10;
	    this.minValue = min;
	    this.maxValue = max;
	    this.choices = null;
	    this.choiceLabels = null;
	    this.value = new Setting();
	}

	/**
	 * Differs from the range constructor only in using radix 16 and a fixed range of 0 to
	 * 0xffffff, which is 16777215.
	 */
	public CameraSetting (String name, String label, byte d) {
	    this.name = name;
	    this.label = label;
	    this.kind = 2;
	    this.radix = 16;
	    this.minValue = 0;
	    this.maxValue = 0xffffff;
	    this.choices = null;
	    this.choiceLabels = null;
	    this.value = new Setting();
	}

	public CameraSetting (String name, String label, String[] choices,
					 String[] labels) {
	    this.name = name;
	    this.label = label;
	    this.kind = 3;
	    this.radix = 10;
	    this.minValue = 0;
	    this.maxValue = 0;
	    this.choices = choices;
	    this.choiceLabels = labels;
	    this.value = new Setting();
	}

	/**
	 * radix is not assigned here, so it keeps the field default of 0.
	 */
	public CameraSetting (String name, String label, char x) {
	    this.name = name;
	    this.label = label;
	    this.kind = 5;
	    this.minValue = 0;
	    this.maxValue = 0;
	    this.choices = null;
	    this.choiceLabels = null;
	    this.value = new Setting();
	}
}
