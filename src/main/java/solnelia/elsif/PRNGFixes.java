/*
 * The SecureRandom fix that CryptBlowFish applies before each cipher. The platform fault it
 * answers (OpenSSL's PRNG left unseeded and a weak SHA1PRNG, reported in 2013) exists only on
 * API 16 to 18; from API 19 the platform seeds from /dev/urandom itself. The app's minSdk is 21,
 * so on every device it runs on there is nothing to install and apply() changes nothing.
 */
package solnelia.elsif;

public final class PRNGFixes {

	private PRNGFixes() {
	}

	/** Safe to call any number of times, from any thread. */
	public static void apply() {
		// Nothing to fix on API 19 and later, and the manifest's minSdkVersion is 21.
	}
}
