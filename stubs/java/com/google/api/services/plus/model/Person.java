// Stand-in for the Google+ API's person (com.google.api.services.plus.model.Person): the JSON of
// people/{id} as read by Plus.People.Get; the app reads none of its fields.
package com.google.api.services.plus.model;

import com.google.api.client.json.GenericJson;

public class Person extends GenericJson {
}
