// Stand-in for Expo's AppContext: what the host hands a module, its React context and the
// activity in front.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?)
