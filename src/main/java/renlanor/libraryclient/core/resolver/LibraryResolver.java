package renlanor.libraryclient.core.resolver;

import java.util.List;
import java.util.Map;

/**
 * LibraryResolver 인터페이스
 *
 */
public interface LibraryResolver {

	/**
	 * JAR 파일 추출
	 * @param param
	 * @return
	 */
	public List<Map<String, String>> extractJarFiles(Map param);


      /**
       * Receives library maps; the default implementation reads each map's lib_fullpath value.
       */
      public void generateUsedBy(List libraries);

	/**
	 * WhereUsed 리스트 작성
	 * @param libNm
	 * @return
	 */
	public List getUsedBy(String libNm);

	/**
	 * Library 원본 정보(Version) 추출
	 * @param libraries
	 * @return
	 */
	public String extractOriginalVersion(List libraries);
}
