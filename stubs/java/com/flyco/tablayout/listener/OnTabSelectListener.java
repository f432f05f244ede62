// Stand-in for com.flyco.tablayout.listener.OnTabSelectListener of the FlycoTabLayout widget library, which no
// registry here serves: told when the user picks a tab (or picks the selected one again).
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
