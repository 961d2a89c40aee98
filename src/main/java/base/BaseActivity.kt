package base

import androidx.appcompat.app.AppCompatActivity

/** Base of the app's screens that have their own toolbar. */
open class BaseActivity : AppCompatActivity()
