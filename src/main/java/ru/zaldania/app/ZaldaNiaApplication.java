/*
 * Sets up process-wide services once, before any activity starts: the API client, database helper,
 * time manager and social manager each receive the application context. After that, the TestFlight
 * and Flurry libraries start, and the Flurry session ends in onTerminate.
 */
package ru.zaldania.app;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.testflightapp.lib.TestFlight;

import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.network.ZaldaNiaAPIClient;
import ru.zaldania.social.SocialManager;
import ru.zaldania.time.TimeManager;

public class ZaldaNiaApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		ZaldaNiaAPIClient.init(this);
		ZaldaNiaDAO.init(this);
		TimeManager.init(this);
		SocialManager.init(this);
		
		TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	@Override
	public void onTerminate() {
		FlurryAgent.onEndSession(this);
		super.onTerminate();
	}
	
}
