/*
 * Collects the jar files visible to the running application and turns each into a map of library
 * facts. extractJarFiles gathers manifest locations from the system and context class loaders,
 * merges them by path, and passes each decoded file path to generateInfo. generateInfo filters by
 * the optional "keyword" and "isStandard" entries of param and fills name, path, checksum, group
 * id, artifact id and version. Group ids come from groupIdProperties, which setApplicationContext
 * fills, so lookups made before that return "". A "renlanor-license" jar's version is also kept in
 * the static rememberLib map, shared by every instance.
 */
package renlanor.libraryclient.core.resolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import renlanor.libraryclient.core.Checksum;

/**
 * 구현한 메소드
 *
 */
public abstract class AbstractLibraryResolver implements LibraryResolver, ApplicationContextAware {

	/** groupId properties */
	Properties groupIdProperties = new Properties();

	/**
	 * JAR File 추출
	 * @param param
	 * @return List<Map<String, String>>
	 */
	public List<Map<String, String>> extractJarFiles(Map param) {

		// The system loader sees the launch class path, while the thread's context loader can see
		// libraries a container adds, such as those under WEB-INF/lib; both are scanned so neither
		// set is missed.
		ClassLoader appClassLoader = ClassLoader.getSystemClassLoader();
		ClassLoader webClassLoader = Thread.currentThread().getContextClassLoader();

		// Either array can hold null slots for manifests that did not map to an existing jar file.
		URL[] appUrls = getURLs(appClassLoader);
		URL[] webUrls = getURLs(webClassLoader);

		URL[] totalUrls = integratedUrls(appUrls,webUrls);
		List<Map<String, String>> result = new ArrayList<Map<String,String>>();

		if(totalUrls != null)
			setAddLib(totalUrls, param, result);

		return result;
	}

	/**
	 * 클래스 경로에 포함된 lib도 포함 하기위해 모두 추가
	 * @param urls1
	 * @param urls2
	 * @return URL[]
	 */
	private URL[] integratedUrls(URL[] urls1, URL[] urls2)
	{
		
		// Keeps every non-null entry of the first array in order, then appends those of the second
		// whose path is not already there; only the second array is checked against the first, so
		// duplicates inside one array all stay.
		List<URL> urlList = new ArrayList<URL>();

		Map existUrlMap = new HashMap();
		for(int i=0;i<urls1.length;i++){
			if(urls1[i] == null) continue;
			existUrlMap.put(urls1[i].getPath(),null);
			urlList.add(urls1[i]);
		}

		for(int j=0;j<urls2.length;j++){
			if(urls2[j] == null) continue;
			if(!existUrlMap.containsKey(urls2[j].getPath()))
				urlList.add(urls2[j]);
		}

		return urlList.toArray(new URL[urlList.size()]);
	}
    
	/**
	 * Library 정보 추출
	 * @param targetUrls
	 * @param param
	 * @param result
	 */
    private void setAddLib(URL[] targetUrls, Map param, List<Map<String, String>> result)
    {
    	for(int i=0;i<targetUrls.length;i++)
    	{
    	    try
    	    {
               // Decoding as UTF-8 turns escapes such as "%20" into spaces before generateInfo
               // splits the path; a null return (not a jar, or no keyword match) leaves the entry
               // out of result.
               String filepath = URLDecoder.decode(targetUrls[i].getFile(),"UTF-8");
               Map<String,String> extractedLib = generateInfo(filepath, param);
               if(extractedLib != null) result.add(extractedLib);
    		}catch (UnsupportedEncodingException e)
    		{
    			e.printStackTrace();
    		}

    	}

    }

	/**
	 * lib's URL 추출
	 * @param classLoader
	 * @return URL[]
	 */
	public URL[] getURLs(ClassLoader classLoader)
	{
    	URL[] result = null;
        Enumeration<URL> urls = null;
        try {
        	// A jar entry looks like "jar:file:/app/lib/a.jar!/META-INF/MANIFEST.MF", whose
        	// getPath is "file:/app/lib/a.jar!/META-INF/MANIFEST.MF".
        	urls = classLoader.getResources("META-INF/MANIFEST.MF");
		} catch (IOException e1) {
			e1.printStackTrace();
		}

        List rawUrls = Collections.list(urls);
        // One slot per manifest, in the same order; a slot stays null when the jar does not exist
        // or its path cannot be rebuilt as a URL.
        result = new URL[rawUrls.size()];

        for (int i=0; i < rawUrls.size(); i++)
        {
            URL url = (URL)rawUrls.get(i);
            String urlPath = URLDecoder.decode(url.getPath());
            File f = null;
            // remove everything after .jar, including the "!" and the bang-slash ("!/")
            urlPath = urlPath.substring(0, (urlPath.lastIndexOf(".jar")+4) );
            try
            {
            	// Parsing the cut string and taking its path yields a plain file path such as
            	// "/app/lib/a.jar"; a string with no protocol, as cut from a manifest outside a
            	// jar, throws here and leaves the slot null.
            	f = new File(new URL(urlPath).getPath());
                if(f.exists())
                {
                	result[i] = f.toURI().toURL();
                }

            }
            catch (MalformedURLException e)
            {
            	e.printStackTrace();
           	}
        }

        return result;

    }

	/**
     * weblogic에서 수행되는지에 대한 여부
     * @param classLoader
     * @return
     */
    public boolean isOnWeblogic(ClassLoader classLoader)
    {
    	// True when the lower-cased package name of the loader's class contains "weblogic";
    	// isOnJeus applies the same substring test for "jeus".
    	String packageName = classLoader.getClass().getPackage().getName().toLowerCase();
    	return packageName.contains("weblogic");
    }

    /**
     * JEUS 에서 수행되는지에 대한 여부
     * @param classLoader
     * @return
     */
    public boolean isOnJeus(ClassLoader classLoader)
    {
    	String packageName = classLoader.getClass().getPackage().getName().toLowerCase();
    	return packageName.contains("jeus");
    }

	/**
	 * weblogic에서 class path 추출
	 * @param classLoader
	 * @return
	 */
	public URL[] getURLsOnWeblogic(ClassLoader classLoader)
	 {
	     	Class app = classLoader.getClass();
	     	Method method = null;
	     	URL[] appUrls = null;
	     	try
	        {

		       // getMethod finds public methods, including inherited ones, on the container's
		       // loader class.
		       method = app.getMethod("getClassPath");
		       Object result = method.invoke(classLoader);
		       if(result != null)
		       {
		           // The class path is one string joined with the platform separator (":" on Unix,
		           // ";" on Windows), so "/a/x.jar:/a/classes" gives two file URLs.
		           String[] paths = result.toString().split(File.pathSeparator);
		           appUrls = new URL[paths.length];
		           for(int i=0;i<paths.length;i++)
		           {
		           	   String path = paths[i];
		           	   appUrls[i] = new File(path).toURI().toURL();
		           }
		       }
		    }
	        catch (NoSuchMethodException e)
	        {
	           e.printStackTrace();
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	       	}


	        // Null when the method is missing, the call fails, or it returns null.
	        return appUrls;
	 }

	/**
	 * jeus 에서 class path 추출
	 * @param classLoader
	 * @return
	 */
	public URL[] getURLsOnJeus(ClassLoader classLoader)
	{
 		Class app = classLoader.getClass();
 		Method method = null;
     	URL[] appUrls = null;
     	try
        {
           // getDeclaredMethod sees only methods declared on the loader's exact class, so a loader
           // that inherits getURLs without redeclaring it ends in NoSuchMethodException and a null
           // result.
           method = app.getDeclaredMethod("getURLs");
           appUrls = (URL[])method.invoke(classLoader);
	    }
        catch (NoSuchMethodException e)
        {
        	e.printStackTrace();
        }
        catch (SecurityException e)
        {
        	e.printStackTrace();
       	}
        catch (IllegalAccessException e)
        {
        	e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
        	e.printStackTrace();
        }

        return appUrls;

	}

	/**
	 * 파일 경로에서 라이브러리 정보 추출 한다.
	 * @param filepath
	 * @param param
	 * @return Map<String, String>
	 */
	public Map<String,String> generateInfo(String filepath, Map param)
	{
		String keyword = (String)param.get("keyword");
		String standardYn = null;
		if(param.containsKey("isStandard"))
			standardYn =(String)param.get("isStandard");

		String key = "lib_nm";
		String path = "lib_fullpath";

		Map<String,String> extractedLib = new HashMap<String, String>();
		// The file name is the last "/"-separated segment, so
		// "/app/WEB-INF/lib/$commons-cli-1.2.jar" gives "$commons-cli-1.2.jar" before trimming.
		int length = filepath.split("/").length;
		String fullName = filepath.split("/")[length-1];
		
		String libraryName = trimLibraryName(fullName);
		// Runs before the keyword and jar checks, so the license version is recorded even when the
		// entry is then left out of the result.
		if(libraryName.indexOf("renlanor-license")>=0)
		{
			String libNm = getLibNm(libraryName);
			String libVersion = getLibVersion(libraryName);
			rememberLib(libNm,libVersion);
		}


		/* 키워드는 추출 될 라이블그리의 이름이기 때문에 먼저 처리한다. */
		if((keyword != null) && (!keyword.isEmpty()))
		{
			// Both tests are substring matches: the keyword may occur anywhere in the name, and
			// any name containing "jar" passes, not only ones ending in ".jar".
			if(libraryName.indexOf(keyword)>-1 && libraryName.indexOf("jar")>-1)
			{
				// lib_required is added only when isStandard is exactly "Y"; otherwise the map
				// lacks that key.
				if(standardYn != null && standardYn.equals("Y"))
					addLibRequired(new File(filepath),extractedLib);

				addChecksum(new File(filepath),extractedLib);
				addOrgVersion(libraryName, extractedLib);
				extractedLib.put(key, libraryName);
				extractedLib.put(path,filepath);
			}
			else
				return null;
		}
		else if(libraryName.indexOf("jar")>-1)
		{
			if(standardYn != null && standardYn.equals("Y"))
				addLibRequired(new File(filepath),extractedLib);

			addChecksum(new File(filepath),extractedLib);
			addOrgVersion(libraryName, extractedLib);
			extractedLib.put(key, libraryName);
			extractedLib.put(path,filepath);
		}
		else
		{
			return null;
		}

		// On success the map holds lib_sha1, lib_group_id, lib_artifact_id, lib_version, lib_nm
		// and lib_fullpath, plus lib_required in standard mode.
		return extractedLib;

	}

	public void addChecksum(File file,Map<String,String> extractedLib)
	{
  		String key = "lib_sha1";
		extractedLib.put(key, Checksum.export(file));
	}

	/**
	 * Only the "renlanor-license" entry is kept; each later call overwrites the version, so the
	 * last such jar scanned wins.
	 */
	public void rememberLib(String libNm, String version)
	{
	 	if(libNm.indexOf("renlanor-license")>=0)
	 		rememberLib.put("renlanor-license", version);
	}


	/**
	 * standard 여부 확인
	 * @param file
	 * @param extractedLib
	 */
	public void addLibRequired(File file, Map<String, String> extractedLib)
	{
		// "Y" only when the jar sits directly in WEB-INF/lib or WEB-INF/external-lib:
		// "/app/WEB-INF/lib/a.jar" gives "Y", while "/app/lib/a.jar" or
		// "/app/WEB-INF/lib/sub/a.jar" give "N".
		File parentFile = file.getParentFile();
		String parentDirName = parentFile.getName();
		if(parentDirName != null)
		{
			 if(parentDirName.equals("lib") || parentDirName.equals("external-lib"))
			 {
			     File grandParentFile = parentFile.getParentFile();
			     String grandParentFileName = grandParentFile.getName();
			     if(grandParentFileName != null && grandParentFileName.equals("WEB-INF"))
			     {
				     extractedLib.put("lib_required", "Y");
				     return;
			     }
			 }
		}
		//disable case
		extractedLib.put("lib_required", "N");
	}

	/**
	 * 라이브러리의 정보를 추출한다. (License 와  OPen Source 의 Naming 규격이 다르기 때문)
	 * @param key
	 * @param extractedLib
	 * @return
	 */
	public String addOrgVersion(String key, Map<String, String> extractedLib)
	{
   	    // key is the trimmed file name; these offsets serve only the last two branches.
   	    int libNmStartOffset = 0;
   	    int libNmEndOffset = key.lastIndexOf("-");
   	    int libVersionStartOffset =  libNmEndOffset + 1;
		int libVersionEndOffset = key.lastIndexOf(".jar");
		String libNm ="";
		String libVersion ="";

		// Prefixed names are split by token, so the version need not come last.
		// "renlanor-library-2.4-SNAPSHOT.jar" gives name "renlanor-library" and version
		// "2.4-SNAPSHOT".
		if(key.indexOf("renlanor-") == 0)
		{
			libNm = getLibNm(key);
			libVersion = getLibVersion(key);

		}
		else if(key.indexOf("standard-") == 0)
		{
			libNm = getLibNm(key);
			libVersion = getLibVersion(key);
		}
		else if(key.equals("bootstrap.jar") || key.equals("tomcat-juli.jar") )
		{
			// The whole base name is kept, so "tomcat-juli.jar" gives name "tomcat-juli" instead
			// of being split into "tomcat" and "juli".
			libNm = key.substring(libNmStartOffset,libVersionEndOffset);
			libVersion ="";
		}
		else
		{
			// Other names split at the last hyphen, so "commons-cli-1.2.jar" gives "commons-cli"
			// and "1.2".
			// Without a hyphen the base name is the name and the version is empty.
			if(libNmEndOffset <0)
			{
				libNmEndOffset = libVersionEndOffset < 0 ? key.length() : libVersionEndOffset;
				libVersionStartOffset = libNmEndOffset;
			}
			if(libVersionEndOffset < 0)
			{
				libVersionEndOffset = key.length();
			}
			libNm = key.substring(libNmStartOffset,libNmEndOffset);
			libVersion = key.substring(libVersionStartOffset,libVersionEndOffset);
		}

		extractedLib.put("lib_group_id",  getGroupId(libNm));
		extractedLib.put("lib_artifact_id", libNm);
		extractedLib.put("lib_version", libVersion);

		return libVersion;
    }

     /**
      * group ID 추출
      * @param name
      * @return
      */
    public String getGroupId(String name)
    {

    	// Exact lookup by artifact name; a missing key, or a call before setApplicationContext has
    	// loaded the table, yields "".
    	String groupId = (String)groupIdProperties.get(name);

    	return (groupId == null)?"":groupId;
    }

    /**
     * 라이브러리 명 추출
     * @param lib
     * @return
     */
    private String getLibNm(String lib)
    {

    	String result  = "";

		// replace removes every ".jar", not only the suffix. Version tokens are dropped wherever
		// they occur, so "renlanor-license-3.1.0.jar" gives "renlanor-license".
		lib = lib.replace(".jar", "");
		// Tokens between hyphens are kept in order unless isVersion accepts them; a name made only
		// of version tokens gives "".
		String[] libSplitted = lib.split("-");

    	for(int i =0;i<libSplitted.length;i++)
    	{
    		String candidate = libSplitted[i];
    		if(!isVersion(candidate))
    		{
    			if(result.isEmpty())
    			{
    				result += candidate;
    			}
    			else
    			{
    				result += "-" + candidate;
    			}
    		}
    	}

    	return result;
    }

    /**
     * Version 추출
     * @param lib
     * @return
     */
    private String getLibVersion(String lib)
    {
    	String result  = "";

		lib = lib.replace(".jar", "");
		// Mirror of getLibNm collecting only version tokens, so "standard-core-1.0-SNAPSHOT.jar"
		// gives "1.0-SNAPSHOT".
		String[] libSplitted = lib.split("-");

    	for(int i =0;i<libSplitted.length;i++)
    	{
    		String candidate = libSplitted[i];
    		if(isVersion(candidate))
    		{
    			if(result.isEmpty())
    				result += candidate;
    			else
    				result += "-" + candidate;
    		}
    	}

    	return result;
    }

    /**
     * Version 인지 여부
     * @param candidate
     * @return
     */
    private boolean isVersion(String candidate)
    {
    	// A token counts as a version when it parses as a number once dots are removed, or equals
    	// "SNAPSHOT" ignoring case; "RC1" and "2.4.RELEASE" do not.
    	boolean result = isNumeric(candidate);
    	if(result == false && "SNAPSHOT".equals(candidate.toUpperCase()))
    		return true;

    	return result;
    }


    /**
     * 숫자 여부
     * @param candidate
     * @return
     */
    private boolean isNumeric(String candidate)
    {
    	boolean result = false;
    	// Stripping every dot lets multi-part versions parse, so "1.2.3" is tested as "123"; an
    	// empty token throws and counts as non-numeric.
    	String changed = candidate.replaceAll("\\.",""); // .의 경우에는 \\를 붙여야 한다. regex에서는 .는 any character를 말한다.
    	try
    	{
    		Double.parseDouble(changed);
    		result = true;
    	}
    	catch(Exception e){}

    	return result;
    }
    

    @Override
	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
    	// Spring calls this while creating the bean, which is when the group-id table gets filled;
    	// the context itself is not used.
    	String path = "/renlanor/librarymanagement/properties/rest.properties";
		loadProperties(path);
	}
    
    private void loadProperties(String path){
	    InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
    	try {
			groupIdProperties.load(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

  	}

    /**
     * remove common names to enable right track for them
     * @param fullName
     * @return library name for check
     */
    public String trimLibraryName(String fullName) {

		// Names without "$" come back unchanged; for the others the "$" and possibly a repeated
		// leading token are dropped.
		if(fullName.indexOf("$")<0) {
			return fullName;
		}

		int fullNameLength = fullName.length();
		int firstIndex = fullName.indexOf("-");
		int targetIndex = 1;

		// With no hyphen only the "$" is cut: "$wsdl4j" gives "wsdl4j".
		if(firstIndex<0) {
			targetIndex = 1;
		}
		else if(fullName.indexOf("$commons")<0) {
			// firstToken lies between "$" and the first hyphen and is dropped when it holds a dot
			// or recurs later, so "$aopalliance-aopalliance-1.0.jar" gives "aopalliance-1.0.jar",
			// while "$renlanor-library-2.4.jar" loses only the "$".
			String firstToken = fullName.substring(1, firstIndex);
			if(firstToken.contains(".") || fullName.substring(firstIndex+1, fullNameLength).indexOf(firstToken)!=-1) {
				targetIndex = firstIndex+1;
			}

		}
		else {
			// Commons names compare their first two tokens: "$commons-cli-commons-cli-1.2.jar"
			// repeats "commons-cli" and gives "commons-cli-1.2.jar", while "$commons-cli-1.2.jar"
			// and "$commons-io.jar" lose only the "$".
			int secondIndex = fullName.indexOf("-", firstIndex+1);
			if(secondIndex >= 1 && fullName.indexOf(fullName.substring(1,secondIndex), secondIndex)>=0) {
				targetIndex = secondIndex + 1;
			}
		}
		
		return fullName.substring(targetIndex, fullNameLength);

	}
	
    /**
     * @param args
	 * list items follow
	 * - $aopalliance-aopalliance-1.0.jar
	 * - $cglib-cglib-nodep-2.2.jar
	 * - $commons-cli-commons-cli-1.2.jar
	 * - $commons-cli-1.2.jar
	 * - $commons-io.jar
	 * - commons-cli-1.2.jar
	 * - $renlanor-library.jar
	 * - $renlanor-library-2.4.jar
	 * - $wsdl4j
     */
    public static void main(String[] args) {
		
		// The class is abstract, so the demo uses the concrete subclass to print each sample
		// before and after trimming.
		AbstractLibraryResolver r = new DefaultLibraryResolver();
		
		String[] list = {
			      "$aopalliance-aopalliance-1.0.jar",
			      "$cglib-cglib-nodep-2.2.jar",
			      "$commons-cli-commons-cli-1.2.jar",
			      "$commons-cli-1.2.jar",
			      "$commons-io.jar",
			      "commons-cli-1.2.jar",
			      "$renlanor-library.jar",
			      "$renlanor-library-2.4.jar",
			      "$wsdl4j",
		};
		for(String targetStr : list) {
			System.out.println("[before] " + targetStr);
			System.out.println("[after] " + r.trimLibraryName(targetStr));
		}

	}

	/**
	 * Static, so one map is shared by all instances; generateInfo fills it through rememberLib.
	 */
	public static Map rememberLib = new HashMap();

}
