/*
 * Declares one call that detects the system proxy setting and returns it as a SystemProxyInfo.
 */
package com.elravik.service;

import com.elravik.dto.SystemProxyInfo;

public interface SystemProxyService {

    SystemProxyInfo detectSystemProxy();
}
