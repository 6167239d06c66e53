/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.ui;

/** One choice of a dropdown: the label shown and the value sent back. */
public class DropdownEntryInfo {
    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(LocalizableString label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label.toPlainString() + "=" + value;
    }
}
