// Stand-in for contrarywind WheelView's listener (not served by any registry): told the index
// a WheelView settled on after the user scrolled or tapped it.
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
