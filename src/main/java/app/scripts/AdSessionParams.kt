package app.scripts

import app.activity.jobs.FullScreenSharedConnector
import app.ad.Ad
import app.presentation.activityresult.ActivityResultListener
import app.viewmodel.ViewModelRemoveCommand

/** What a full-screen ad presentation needs: the ad, its view model's channels and its result sink. */
class AdSessionParams(
    val applicationModule: ApplicationModule,
    val ad: Ad,
    val activityResultListener: ActivityResultListener,
    val eventPublisher: ViewModelRemoveCommand,
    val fullScreenSharedConnector: FullScreenSharedConnector,
)
