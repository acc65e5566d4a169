/*
 * Holds one X.509 certificate as PEM text in a package-private constant. The class declares no
 * other members, so only the implicit default constructor exists alongside it.
 */
package org.flywaydb.licensing.redgate.teams;

public class CertificateAuthority {

    /**
     * The text is the BEGIN marker, then base64 lines each ending in a newline, then the END
     * marker with no trailing newline. The newlines keep the line layout a PEM reader expects, so
     * edits must keep each line and its "\n" intact. Changing any character yields either a
     * different certificate or text that no longer parses.
     */
    static final String pemCertificate =
              "-----BEGIN CERTIFICATE-----\n" + "MIIGHzCCBAegAwIBAgIJAKcFqmX/sWY2MA0GCSqGSIb3DQEBCwUAMIGkMQswCQYD\n"
            + "VQQGEwJHQjEQMA4GA1UECAwHRW5nbGFuZDESMBAGA1UEBwwJQ2FtYnJpZGdlMR4w\n"
            + "HAYDVQQKDBVSZWQgR2F0ZSBTb2Z0d2FyZSBMdGQxJDAiBgNVBAMMG3Jvb3QubGlj\n"
            + "ZW5zaW5nLnJlZC1nYXRlLmNvbTEpMCcGCSqGSIb3DQEJARYaYnNwcm9jdXJlbWVu\n"
            + "dEByZWQtZ2F0ZS5jb20wIBcNMTYwMTEyMTYwMzU4WhgPMjExNTEyMTkxNjAzNTha\n"
            + "MIGkMQswCQYDVQQGEwJHQjEQMA4GA1UECAwHRW5nbGFuZDESMBAGA1UEBwwJQ2Ft\n"
            + "YnJpZGdlMR4wHAYDVQQKDBVSZWQgR2F0ZSBTb2Z0d2FyZSBMdGQxJDAiBgNVBAMM\n"
            + "G3Jvb3QubGljZW5zaW5nLnJlZC1nYXRlLmNvbTEpMCcGCSqGSIb3DQEJARYaYnNw\n"
            + "cm9jdXJlbWVudEByZWQtZ2F0ZS5jb20wggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\n"
            + "ggIKAoICAQDbL194uRdVfjoqKj/PBx4+kt4rGTt1hLvlAwpZk1T639CMyZvvVQ72\n"
            + "lI4yZknNftCOgN0W03MfQ0UKbeNT0N4KEKA1CNhh5XoXZaSC5FwKv00y+a3rBVPs\n"
            + "eJPVkg2YReqBnaONGcyZSonFWexxgZIWA8wkL2U3OJRfqlcCEe8SnRW0r+Z5414Y\n"
            + "9PGhoKggcWFamTa4siB3qxs7eVE2Yu2itJNkJO3rfMsUncCkTvaUHwSFrAahhsdH\n"
            + "zuGcVDl3D9fiPVtQ/o8VFKjukxlRIDDms6vQwNGQkp3nCMrg01cSSBhmM6OkxJ/l\n"
            + "x46+pzH3EI4KPGZfxslzxdqn/ixivKp7Jd0BmSEDlN9JlS/kqa8XlkLQfVWktfWA\n"
            + "atjOHhcZkCjKW3SoW7bCKs9/1JrRp6K9GdQnX9UwsBpKwAxuyL8BW0NB1ypvphJl\n"
            + "EWI2UMMTto3F3VmO+eIoTA1g45XLD8w9vv47enzkAtbIcaymlXVg7G2cpRxGmgJH\n"
            + "Dcye0VL8Y2HX/FdYCMutYkfK6abCyMLjk5ZNoW/DmRYGLwKHmBM+/kO1SE3SkUk/\n"
            + "b0Sw3CyRGAft0OWcNP4wADrJF6hpQRYEeZfUnXV7zVP+fh+d7s5ILvSX5YdE7t20\n"
            + "JUBpedGoqjtCJytIREmTVJDHsJC6aRTtePrEH//CwDoKJ+CguDmJAQIDAQABo1Aw\n"
            + "TjAdBgNVHQ4EFgQUqpGzWRT7Y3ZEUGxL0UpHVUxmxnMwHwYDVR0jBBgwFoAUqpGz\n"
            + "WRT7Y3ZEUGxL0UpHVUxmxnMwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOC\n"
            + "AgEAu8PcnNGMojYTaElIPYEO0FWCslcB3DMnLk+GzP3ILkdO2vaWODc19zyXPpnp\n"
            + "wfuC0yklabcQSAJSYI3MnDXqUd7fQUmJ11PidfsGRNi4o322HAaXaDwIXydQQYlZ\n"
            + "0OuTtkU78DdXzE14jXMFom0GsqG/3otUVUmEturDgmY1qghVEVfVInOLIppAjnH9\n"
            + "jj/6B9t22Wr5za98LRhmXKlCQ/92Fen3pNGUzpoo2IUOayjTi0AVFsJGlroGlxIJ\n"
            + "wsB2ocugs2oNh5e070ucuhEmrqPqmWPc4O781QaQ04+we+9JfpDzq5OJocgqNnJH\n"
            + "4YI5sqqymIvlpiXBLypFKqjF5FQqJuPmpUQ3XQcZkkD+4CMl+5wDM76orsdbjrwd\n"
            + "YHuIShnLHmTwywDdbOfKyeOX9NQZTrwNC7MlmHWAkGXhD7w6K7gGpvEKPECumuUX\n"
            + "6Q8g7o0lvv3X0lCQiXeCHU3GHrLMM2ZmN9VokMmJWY3JaW3bUVaAYQOYJ2ZDSxBD\n"
            + "Y6BstMA+8C3a04PnLyAG/lYu+m4S62Ky6ZP5zPxooG+VOpDdAojOpZbEUtoY4LWY\n"
            + "jSOPct50mp3OGfGmNOr9qGfQbKoYZjxkb5bwMMbTMh/sBAqiXlq7oCogUVl+F6OU\n"
            + "yy21bAvrh5GFpwMkRCoRA33gNWz/fxlWXUaJfkJwy6Dt19I=\n" + "-----END CERTIFICATE-----";
}
