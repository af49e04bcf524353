/* Stand-in for Google Play services' class of this name, which is not served; not part of the program. */
package com.google.android.gms.common.internal

class a
