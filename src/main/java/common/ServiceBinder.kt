/*
 * The binder has no methods, so a binding can hold the service but cannot call into it.
 */
package common

import android.os.Binder

class ServiceBinder : Binder()
