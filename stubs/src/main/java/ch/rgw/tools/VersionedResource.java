/* Stand-in of the host application's versioned text, not the real host: every update adds a version,
 * and the versions are kept in one text column as Base64 fields. */
package ch.rgw.tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class VersionedResource {
	private final List<String[]> versions = new ArrayList<String[]>();

	/** Reads the versions written by {@link #serialize()}; null or "" gives no version. */
	public static VersionedResource load(String stored){
		VersionedResource vr = new VersionedResource();
		if (stored != null) {
			for (String version : stored.split(";")) {
				if (version.length() > 0) {
					String[] parts = version.split(":", -1);
					vr.versions.add(new String[] {
						decode(parts[0]), decode(parts[1])
					});
				}
			}
		}
		return vr;
	}

	public String serialize(){
		StringBuilder sb = new StringBuilder();
		for (String[] version : versions) {
			sb.append(encode(version[0])).append(':').append(encode(version[1])).append(';');
		}
		return sb.toString();
	}

	/** -1 when there is no version yet. */
	public int getHeadVersion(){
		return versions.size() - 1;
	}

	public void update(String text, String remark){
		versions.add(new String[] {
			text, remark
		});
	}

	public String getHead(){
		return versions.isEmpty() ? null : versions.get(versions.size() - 1)[0];
	}

	private static String encode(String s){
		return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String s){
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
