/*
 * Extends Spring's method-security expression handling so that expressions can call isRoleAdmin()
 * and isAllowIp() beside the standard functions. createSecurityExpressionRoot builds one
 * ExpressionRoot per secured invocation and hands each the same allowIps list, so setAllowIps has
 * to be called before any expression checks addresses. isAllowIp reads the request bound to the
 * current thread through RequestContextHolder, so it can pass only inside such a request.
 */
package renlanor.libraryclient.security;

import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Method security expressions of the library client: isRoleAdmin() and isAllowIp() beside the
 * standard ones.
 */
public class LibraryClientMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {

	/** remote addresses that isAllowIp() accepts */
	List<String> allowIps;

	/**
	 * @param allowIps comma-separated remote addresses
	 */
	public void setAllowIps(String allowIps) {
		this.allowIps = Arrays.asList(allowIps.split("\\s*,\\s*"));
	}

	@Override
	protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
			MethodInvocation invocation) {
		// Each setting comes from the handler's configuration, so the standard functions such as
		// hasRole and hasPermission use the configured prefix, hierarchy, trust resolver and
		// evaluator.
		ExpressionRoot root = new ExpressionRoot(authentication, allowIps);
		root.setThis(invocation.getThis());
		root.setPermissionEvaluator(getPermissionEvaluator());
		root.setTrustResolver(getTrustResolver());
		root.setRoleHierarchy(getRoleHierarchy());
		root.setDefaultRolePrefix(getDefaultRolePrefix());
		return root;
	}

	/**
	 * Evaluation root for one invocation. The framework sets filterObject and returnObject for
	 * filtering and post-invocation expressions.
	 */
	public static class ExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {

		List<String> allowIps;
		Object filterObject;
		Object returnObject;
		Object target;

		public ExpressionRoot(Authentication authentication, List<String> allowIps) {
			super(authentication);
			this.allowIps = allowIps;
		}

		public boolean isRoleAdmin() {
			// hasRole applies the default role prefix, so with the prefix ROLE_ this matches an
			// authority of ROLE_ADMIN.
			return hasRole("ADMIN");
		}

		/**
		 * The remote address of the request bound to the current thread is one of allowIps. Outside a
		 * request nothing is allowed.
		 */
		public boolean isAllowIp() {
			ServletRequestAttributes attribute =
					(ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
			if (attribute == null) {
				return false;
			}
			// This is an exact string match, so the address must appear exactly as written in
			// allowIps. "::1" and "0:0:0:0:0:0:0:1" count as different entries.
			return allowIps.contains(attribute.getRequest().getRemoteAddr());
		}

		public void setFilterObject(Object filterObject) {
			this.filterObject = filterObject;
		}

		public Object getFilterObject() {
			return filterObject;
		}

		public void setReturnObject(Object returnObject) {
			this.returnObject = returnObject;
		}

		public Object getReturnObject() {
			return returnObject;
		}

		void setThis(Object target) {
			this.target = target;
		}

		public Object getThis() {
			return target;
		}
	}
}
