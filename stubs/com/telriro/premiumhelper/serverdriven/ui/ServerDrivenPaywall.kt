// Stand-in for the premium/ads SDK's server-driven paywall composable: no server describes the
// paywall here, so it shows a plain message with a close button. It sells nothing.
package com.telriro.premiumhelper.serverdriven.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ServerDrivenPaywall(onDismiss: () -> Unit, onAction: (String, String?) -> Unit) {
    Column {
        BasicText("Premium")
        BasicText("Close", Modifier.clickable { onDismiss() })
    }
}
