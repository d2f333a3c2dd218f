/*
 * Answers where-used queries from the static librariesTree, which maps a library name to a map
 * whose keys are comma-separated names of libraries linked to it. getUsedBy turns those names into
 * nodes that each carry the queried library as child. The private helpers print such maps or build
 * a nested name tree from them.
 */
package renlanor.libraryclient.core.resolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultLibraryResolver extends AbstractLibraryResolver {

	List resultList = null;

	public static Map librariesTree = null;

	/**
	 * 라이브러리 저장을 위한 라이브러리 경로 저장
	 * @param libraries
	 */
	public void generateUsedBy(List libraries)
	{
		List<String> paths = new ArrayList<String>();
		Iterator iter = libraries.iterator();
		while(iter.hasNext())
		{
			Map lib = (Map)iter.next();
			paths.add((String)lib.get("lib_fullpath"));
		}
		
	}


	/**
	 * WhereUsed 리스트 작성
	 * @param libNm
	 * @return
	 */
	public List getUsedBy(String libNm)
	{
		// librariesTree must be assigned before this runs; a name absent from it gives an empty
		// list.
		Map map = (Map)librariesTree.get(libNm);
		List<Map> resultList = new ArrayList<Map>();

		if(map == null) return resultList;

		Iterator<String> iter = map.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			// A key listing several names, such as "c, x", marks each as "(Potential)" after
			// trimming, and the queried name is skipped, so querying "x" yields only "c
			// (Potential)".
			String[] keys = key.split(",");
			for(int i =0;i<keys.length;i++)
			{
				Map lib = new HashMap();
				Map childLib = new HashMap();
				List child = new ArrayList();
				key = keys[i];
				key = key.trim();
				if(!libNm.equals(key))
				{
					if(keys.length>1)
						lib.put("lib_nm",key + " (Potential)");
					else
						lib.put("lib_nm",key);

					childLib.put("lib_nm",libNm);
					child.add(childLib);
					lib.put("children", child);
					resultList.add(lib);
				}
			}
		}
		return resultList;
	}

	/**
	 * Library 원본 버전 추출
	 * @param libraries
	 * @return
	 */
	public String extractOriginalVersion(List libraries)
	{
		return null;
	}

	/**
	 * 테스트용
	 * @param libraries
	 */
	private void printDependencies(Map libraries)
	{
		Iterator<String> iter = libraries.keySet().iterator();

		while(iter.hasNext())
		{
			String key = iter.next();
			System.out.println("[" + key +"]");
			Map depends = (Map)libraries.get(key);
			Iterator<String> iter2 = depends.keySet().iterator();
			while(iter2.hasNext())
			{
				String dependKey = iter2.next();
				System.out.println("\t -- " + dependKey );
			}
		}
	}

	/**
	 * 테스트용
	 * @param libraries
	 */
	private void printDependencies(List libraries)
	{
		Iterator<String> iter = libraries.iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			System.out.println("[" + key +"]");
		}
	}

	/**
	 * 라이브러리 위계형태 테스트
	 * @param libraries
	 * @return
	 */
	private List setHierachy(Map libraries)
	{
		// One top-level node per library, with its dependencies nested below by makeChildren.
		List<Map> libList = new ArrayList<Map>();
		Iterator<String> iter = libraries.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			Map map = (Map)libraries.get(key);
			Map lib = new HashMap();
			lib.put("lib_nm",key);
			lib.put("children", makeChildren(libraries, map));

			libList.add(lib);
		}
		return libList;

	}

	private List makeChildren(Map reference,Map children)
	{
		List<Map> libList = new ArrayList<Map>();
		Iterator<String> iter = children.keySet().iterator();
		while(iter.hasNext())
		{
			String key = iter.next();
			Map map = (Map)reference.get(key);
			//set hierachy
			if(areChildren(key,map,reference))
			{
				Map lib = new HashMap();
				lib.put("lib_nm",key);
				lib.put("children", makeChildren(reference, map));
				libList.add(lib);
			}
		}
		return libList;
	}

	private boolean areChildren(String key,Map children,Map reference)
	{
		// False when any dependency of key lists key back, so a mutual pair such as a to b and b
		// to a is not expanded; reference needs an entry for each dependency.
		Iterator<String> iter = children.keySet().iterator();
		while(iter.hasNext())
		{
			String candidateKey = iter.next();
			Map map = (Map)reference.get(candidateKey);
			if(map.containsKey(key))
				return false;
		}

		return true;
	}


}
