package com.fenmetia.taphao;

/** One interest row of TwoFragment: a label, a name and whether it is ticked. */
public class Country {
    private String code, name;
    private boolean selected;

    /**
     * The tick state given here holds until setSelected changes it; code and name never change
     * after construction.
     */
    public Country(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public String getCode() { return code; }
    public String getName() { return name; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
