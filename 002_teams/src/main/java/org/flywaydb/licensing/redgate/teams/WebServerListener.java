/*
 * Callback that receives the URI of each request the web server handles.
 */
package org.flywaydb.licensing.redgate.teams;

import com.nimbusds.oauth2.sdk.ParseException;

import java.net.URI;

interface WebServerListener {

    void responseHappened(URI response) throws ParseException;
}
