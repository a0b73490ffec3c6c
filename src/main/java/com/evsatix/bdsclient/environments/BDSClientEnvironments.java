package com.evsatix.bdsclient.environments;

/**
 * The ingest service of each of MementoClient's environments.
 */
public enum BDSClientEnvironments {
	INT("http://ingest-int.example/ingest/event"),
	PRE("https://ingest-pre.example/ingest/event"),
	PRO("https://ingest.example/ingest/event");

	private final String url;

	BDSClientEnvironments(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
