/*
 * Implements the service by delegating jar extraction and usage lookup to a LibraryResolver. The
 * resolver starts as a DefaultLibraryResolver and is replaced through the injected setter. The
 * license source is chosen by a version string kept in the resolver's static rememberLib map: a
 * properties file in the classpath root for versions up to 1.0.2, otherwise a MyBatis query.
 */
package renlanor.libraryclient.web;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.ibatis.session.SqlSession;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import renlanor.libraryclient.core.resolver.AbstractLibraryResolver;
import renlanor.libraryclient.core.resolver.DefaultLibraryResolver;
import renlanor.libraryclient.core.resolver.LibraryResolver;

@Service
public class LibraryClientServiceImpl implements LibraryClientService{
	
	LibraryResolver libraryResolver = new DefaultLibraryResolver();
	List libraries = null; 
	@Inject
	SqlSession sqlSession;
	
	String stdHome;
	
	@Override
	public List extractJarFiles(final Map param) {
		return libraryResolver.extractJarFiles(param);
	}
	@Override
	public List getUsedBy(final Map param) {
		// lib_nm is the only key read; a missing key passes null to the resolver, and a value that
		// is not a String raises ClassCastException.
		String libNm = (String)param.get("lib_nm");
		return libraryResolver.getUsedBy(libNm);
	}
	/**
	 * The container calls this with its resolver bean, so the field's default instance is used
	 * only when this injection does not happen.
	 */
	@Inject
	public void setLibraryResolver(LibraryResolver libraryResolver){
		this.libraryResolver=libraryResolver;
	}
	@Override
	public String getLicense() {
		final String NAMESPACE = "license.";
		final String STATEFUL_LICENSE = "renlanor-license";
		// The version must already be stored under the renlanor-license key before this runs,
		// since the branch below compares it directly.
		String version = (String) AbstractLibraryResolver.rememberLib.get(STATEFUL_LICENSE);
		/* up to 1.0.2 the license is read from the first license_*.properties on the classpath root, later from the database */
		if(version.compareTo("1.0.2")<=0) {
			String pattern = "license_*.properties";
			try {
				// The root resource must resolve to a file URI for a directory, so this works only
				// when classes are loaded from the file system.
				final File dir = new File(this.getClass().getClassLoader().getResource("/").toURI());
				final FileFilter fileFilter = new WildcardFileFilter(pattern);
				File[] files = dir.listFiles(fileFilter);
				// The loop returns on the first file, so exactly one match is read, and
				// File.listFiles gives no order guarantee for which one; a file without a license
				// key yields null.
				for (final File file: files) {
					Properties properties = new Properties();
					properties.load(new FileReader(file));
					String license = (String) properties.get("license");
					return license;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
			// Reached when no file matches or reading throws, and the error is only printed.
			return null;
		}else {
			// The statement id becomes license.load with renlanor-license as its parameter;
			// selectOne gives null for no row and throws when more than one row comes back.
			return sqlSession.selectOne(NAMESPACE+"load", STATEFUL_LICENSE);
		}
	}

	private String loadProp(String name) {
		String path = "/renlanor/librarymanagement/properties/rest.properties";
		Properties properties = new Properties();
		InputStream inputStream = getClass().getResourceAsStream(path);
		try {
			properties.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String groupId = (String) properties.get(name);
		return groupId == null ? "" : groupId;
	}
	
	
	private String getPort() {
		ServletRequestAttributes attribute = 
				(ServletRequestAttributes) RequestContextHolder.getRequestAttributes(); 
		if (attribute != null) {                                                                                 
			HttpServletRequest request = attribute.getRequest(); 
			if (request != null) {
				return "" + request.getLocalPort();
			}   
		}  
		return null;
	}
	private boolean comparePort() {
		String requestPort = getPort();
		if (hasPort(stdHome)) {
			String[] splittedUrls = stdHome.split(":");
			int portIdx = splittedUrls.length - 1;
			String candidatePortStr = splittedUrls[portIdx];
			String[] splittedPort = candidatePortStr.split("/");
			String port = splittedPort[0];
			if (port.equals(requestPort)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	private boolean hasPort(String url) {
		return url.split(":").length>2;
	}

}
