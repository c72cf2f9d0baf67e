package com.briletro.cryptoticker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TickerEngine.start(this)
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        lifecycleScope.launch {
            SettingsStore.flow(this@MainActivity).map { it.backgroundOn }.distinctUntilChanged().collect { on ->
                val service = Intent(this@MainActivity, MonitorService::class.java)
                if (on) startForegroundService(service) else stopService(service)
            }
        }
        setContent(content = ComposableSingletonsMainActivity.appContent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without the background monitor nothing needs prices once the screen is gone.
        if (isFinishing && !TickerEngine.settings.value.backgroundOn) TickerEngine.stop()
    }
}
