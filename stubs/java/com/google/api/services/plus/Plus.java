// Stand-in for the Google+ API client (com.google.api.services.plus): no served version fits
// google-api-client 1.5.0-beta. Only the members the app calls: people().get(id).execute() reads
// https://www.googleapis.com/plus/v1/people/{id} with the caller's transport and credentials.
package com.google.api.services.plus;

import java.io.IOException;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.json.JsonHttpParser;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.plus.model.Person;

public class Plus {
	static final String BASE_URL = "https://www.googleapis.com/plus/v1/";
	private final Builder builder;

	private Plus(Builder builder) {
		this.builder = builder;
	}

	public static Builder builder(HttpTransport transport, JsonFactory jsonFactory) {
		return new Builder(transport, jsonFactory);
	}

	public People people() {
		return new People();
	}

	public class People {
		public Get get(String userId) {
			return new Get(userId);
		}

		public class Get {
			private final String userId;

			Get(String userId) {
				this.userId = userId;
			}

			public Person execute() throws IOException {
				HttpRequest request = builder.transport.createRequestFactory(builder.initializer)
						.buildGetRequest(new GenericUrl(BASE_URL + "people/" + userId));
				request.headers.userAgent = builder.applicationName;
				request.addParser(new JsonHttpParser(builder.jsonFactory));
				return request.execute().parseAs(Person.class);
			}
		}
	}

	public static class Builder {
		final HttpTransport transport;
		final JsonFactory jsonFactory;
		String applicationName;
		HttpRequestInitializer initializer;

		Builder(HttpTransport transport, JsonFactory jsonFactory) {
			this.transport = transport;
			this.jsonFactory = jsonFactory;
		}

		public Builder setApplicationName(String applicationName) {
			this.applicationName = applicationName;
			return this;
		}

		public Builder setHttpRequestInitializer(HttpRequestInitializer initializer) {
			this.initializer = initializer;
			return this;
		}

		public Plus build() {
			return new Plus(this);
		}
	}
}
