/*
 * Parses the PreAuthorize expression declared on LibraryClientController with the handler's own
 * parser, then evaluates it against contexts the handler builds, so the test follows whatever the
 * controller declares. The request bound to the thread is cleared after each test, because
 * RequestContextHolder keeps it per thread and a later test on that thread would otherwise still
 * see it.
 */
package renlanor.libraryclient.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.springframework.expression.Expression;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.expression.ExpressionUtils;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.util.SimpleMethodInvocation;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import renlanor.libraryclient.web.LibraryClientController;

/** the controller's own expression, evaluated as method security evaluates it */
public class LibraryClientMethodSecurityExpressionHandlerTest {

	LibraryClientMethodSecurityExpressionHandler handler = new LibraryClientMethodSecurityExpressionHandler();
	Expression gate = handler.getExpressionParser()
			.parseExpression(LibraryClientController.class.getAnnotation(PreAuthorize.class).value());

	@After
	public void unbindRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void onlyAnAdminFromAnAllowedAddressPasses() throws Exception {
		handler.setAllowIps("127.0.0.1, 0:0:0:0:0:0:0:1");
		// No request is bound yet, so isAllowIp returns false and even an admin is refused.
		assertFalse("outside a request", allows("ROLE_ADMIN"));

		MockHttpServletRequest request = new MockHttpServletRequest();
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		// The address must match an allowIps entry exactly. The split in setAllowIps has already
		// dropped the space after the comma.
		request.setRemoteAddr("0:0:0:0:0:0:0:1");
		assertTrue(allows("ROLE_ADMIN"));
		assertFalse(allows("ROLE_USER"));
		request.setRemoteAddr("192.0.2.7");
		assertFalse(allows("ROLE_ADMIN"));
	}

	boolean allows(String role) throws Exception {
		TestingAuthenticationToken caller = new TestingAuthenticationToken("caller", "", role);
		// Any method serves as the invocation. The outcomes checked here depend only on the
		// caller's role and the bound request's address.
		SimpleMethodInvocation invocation = new SimpleMethodInvocation(new Object(), Object.class.getMethod("toString"));
		return ExpressionUtils.evaluateAsBoolean(gate, handler.createEvaluationContext(caller, invocation));
	}
}
