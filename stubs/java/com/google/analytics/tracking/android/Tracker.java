// Stand-in for the Google Analytics Tracker (an analytics service, not served on Maven Central):
// only the members the app calls. It holds the values it is given, sending nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	double sampleRate = 100;
	String campaign;
	String referrer;

	public void setSampleRate(double rate) {
		sampleRate = rate;
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
}
