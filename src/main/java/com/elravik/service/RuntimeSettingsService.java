/*
 * Declares reading and saving runtime settings; both calls return the same response type.
 */
package com.elravik.service;

import com.elravik.vo.RuntimeSettingsResponseVO;
import com.elravik.vo.RuntimeSettingsVO;

public interface RuntimeSettingsService {

    RuntimeSettingsResponseVO getSettings();

    RuntimeSettingsResponseVO saveSettings(RuntimeSettingsVO settings);
}
