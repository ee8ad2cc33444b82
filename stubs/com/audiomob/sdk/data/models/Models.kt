/* Stand-in for the AudioMob SDK's ad configuration models: the views and moment of a skippable banner ad. */
package com.audiomob.sdk.data.models

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.audiomob.sdk.data.enums.BannerSize

class Moment(val id: String, val description: String?)

class BannerConfiguration(val size: BannerSize, val container: ViewGroup)

class CountdownConfiguration(val timerView: TextView, val progressBarView: ProgressBar)

class ReportAdConfiguration(val reportButton: ImageView, val reportLink: Button)

class SkippableBannerAdConfiguration(
    val bannerConfig: BannerConfiguration,
    val countdownConfig: CountdownConfiguration,
    val reportAdConfig: ReportAdConfiguration,
    val skipButton: TextView,
    val itemLink: Button,
    val buyerLink: Button,
)
