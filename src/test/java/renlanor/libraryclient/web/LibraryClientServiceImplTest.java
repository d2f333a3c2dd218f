/*
 * Checks getUsedBy against a hand-made librariesTree, the static map from a library name to the
 * keys that use it. The tree is reset to null after each test because it is shared static state.
 */
package renlanor.libraryclient.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import renlanor.libraryclient.core.resolver.DefaultLibraryResolver;

public class LibraryClientServiceImplTest {

	@After
	public void clearTree() {
		DefaultLibraryResolver.librariesTree = null;
	}

	/** the where-used tree of a library */
	@Test
	public void getUsedByAnswersTheUserNodes() {
		Map users = new HashMap();
		users.put("app", null);
		// A comma-separated key is answered by its first name marked "(Potential)", while a plain
		// key is answered as is. Each answer node has the queried library as its only child.
		users.put("lib-a, lib-c", null);
		Map tree = new HashMap();
		tree.put("lib-c", users);
		DefaultLibraryResolver.librariesTree = tree;
		LibraryClientService service = new LibraryClientServiceImpl();

		List<Map> nodes = service.getUsedBy(Collections.singletonMap("lib_nm", "lib-c"));
		assertEquals(2, nodes.size());
		Map child = Collections.singletonMap("lib_nm", "lib-c");
		assertTrue(nodes.contains(node("app", child)));
		assertTrue(nodes.contains(node("lib-a (Potential)", child)));

		// An unknown library gives an empty list, not null.
		assertTrue(service.getUsedBy(Collections.singletonMap("lib_nm", "unknown")).isEmpty());
	}

	Map node(String name, Map child) {
		Map node = new HashMap();
		node.put("lib_nm", name);
		node.put("children", Arrays.asList(child));
		return node;
	}
}
