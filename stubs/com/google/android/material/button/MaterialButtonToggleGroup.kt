// Stand-in for the material components library's toggle group: a plain view group.
package com.google.android.material.button

import android.content.Context
import android.widget.LinearLayout

class MaterialButtonToggleGroup(context: Context) : LinearLayout(context)
