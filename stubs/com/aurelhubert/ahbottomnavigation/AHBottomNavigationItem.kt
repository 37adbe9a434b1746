// Stand-in for AHBottomNavigation, which no registry serves: only the members this app calls.
package com.aurelhubert.ahbottomnavigation

import android.graphics.drawable.Drawable

class AHBottomNavigationItem(val title: String, val drawable: Drawable?)
