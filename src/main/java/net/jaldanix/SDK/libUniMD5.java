package net.jaldanix.SDK;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashing of the SDK: the MD5 of the text as lower-case hex.
 */
public class libUniMD5 {

	public String EncodeMD5(String szText)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(szText.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
