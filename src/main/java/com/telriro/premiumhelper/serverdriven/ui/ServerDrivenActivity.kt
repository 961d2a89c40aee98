/*
 * Shows a server-driven paywall in Compose, drawn edge to edge. On every window focus change it
 * reapplies fullscreen, so the mode comes back after a dialog or another app has taken focus.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.telriro.premiumhelper.PremiumHelper

import config.Configuration

import paywall.PaywallScreen

import screen.ScreenUtils

import screenflow.ScreenFlow

/**
 * Activity that hosts a single [ServerDrivenPaywall] composable.
 */
class ServerDrivenActivity : AppCompatActivity(), ScreenFlow.Screen, PaywallScreen {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            ServerDrivenPaywall(
                onDismiss = { },
                onAction = { action, payload ->

                }
            )
        }
    }


    companion object {
        const val DEFAULT_FLAGS = 0
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Read on each focus change rather than cached, so the current remote configuration value
        // is always the one applied.
        val shouldFullScreen =
            PremiumHelper.getInstance()
            .configuration
            .get(Configuration.PH_IS_PAYWALL_FULLSCREEN)

        // Fullscreen needs both conditions: with focus false and the flag true, false is passed
        // and fullscreen is dropped while another window is on top.
        ScreenUtils.setFullscreen(this, hasFocus && shouldFullScreen)
    }

}
