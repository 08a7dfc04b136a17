/*
 * Contract for a request policy that checks an incoming servlet request and reports whether
 * processing may go on.
 */
package com.valdetra.plugin.policy.abstracts;

import com.valdetra.mavara.utils.exceptions.CoreException;
import com.valdetra.plugin.policy.dto.PolicyResponse;

import javax.servlet.http.HttpServletRequest;

public interface Policy {

    PolicyResponse run(HttpServletRequest request, String trackCode) throws CoreException;

    boolean getShouldContinue();

    String getName();
}
