package com.example.ambientedeexamesapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.google.android.gms.ads.MobileAds

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ads SDK starts before content is set; the empty completion callback means nothing
        // waits for it.
        MobileAds.initialize(this) {}
        enableEdgeToEdge()
        setContent {
            ExamApp()
        }
    }
}
