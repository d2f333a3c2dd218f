/*
 * Contract for jar extraction, library usage lookup and license reading.
 */
package renlanor.libraryclient.web;

import java.util.List;
import java.util.Map;

public interface LibraryClientService {
	
	public List extractJarFiles(final Map param);
	
	public List getUsedBy(final Map param);

	public String getLicense();
}
