/*
 * Exposes two JSON endpoints under any path with a developer or libraryclient segment, both
 * guarded by the class-level PreAuthorize expression. One hands the request body to the service
 * and returns its list, and the other returns the service's license together with the caller's
 * address.
 */
package renlanor.libraryclient.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@PreAuthorize("isRoleAdmin() and isAllowIp()")
@Controller
@RequestMapping(value={"**/developer/**","**/libraryclient/**"})
public class LibraryClientController {
	
	@Inject
	LibraryClientService service;

	@RequestMapping("extractLibraries.do")
	public @ResponseBody List extractJarFiles(@RequestBody Map param){
		// The body is bound as an untyped map and forwarded unchanged, and the returned list is
		// serialized as the response.
		return service.extractJarFiles(param);
	}
	
	@RequestMapping("loadLicense.do")
	public @ResponseBody Map findLicenseInfo(HttpServletRequest request){
		// The map always has two keys: license, which is null when the service finds none, and ip,
		// the remote address of the connection.
		Map result = new HashMap();
		String license = service.getLicense();
		String ip = request.getRemoteAddr();
		result.put("license",license);
		result.put("ip",ip);
		return result;
	}
	
}
