package com.gallazo.snapdragonlab

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import com.gallazo.snapdragonlab.core.session.SessionRepository
import com.gallazo.snapdragonlab.ui.root.RootScreen
import com.gallazo.snapdragonlab.ui.theme.SnapDragonLabTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has handed on its launch link already.
        if (savedInstanceState == null) handleDeepLink(intent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { SnapDragonLabTheme { RootScreen() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    // Every touch or key press restarts the idle sign-out timer.
    override fun onUserInteraction() {
        super.onUserInteraction()
        SessionRepository.onUserInteraction()
    }

    // https://cases.example/case/{caseId}: the case opens once the session is approved.
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        if (uri.host == "cases.example" && uri.pathSegments.size == 2 && uri.pathSegments[0] == "case") {
            SessionRepository.setPendingDeepLinkCaseId(uri.pathSegments[1])
            // The tabs open it above the Dashboard; without its link the NavHost does not open the
            // launch intent a second time, in place of the Dashboard.
            intent.data = null
        }
    }
}
