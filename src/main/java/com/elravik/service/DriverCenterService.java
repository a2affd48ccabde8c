/*
 * Manages driver definitions addressed by a string driverKey, from creation and copying to
 * disabling, restoring and resetting. resolveDriverKey maps a database type, driver class and
 * version to a key; libraries are uploaded as multipart files and removed by integer index.
 */
package com.elravik.service;

import com.elravik.dto.DriverDTO;
import com.elravik.vo.DriverLibraryVO;
import com.elravik.vo.DriverVO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface DriverCenterService {

    List<DriverVO> list(boolean includeDisabled);

    DriverVO get(String driverKey);

    DriverVO create(DriverDTO dto);

    DriverVO update(String driverKey, DriverDTO dto);

    DriverVO copy(String driverKey);

    void disable(String driverKey);

    void restore(String driverKey);

    DriverVO resetToDefault(String driverKey);

    String resolveDriverKey(String databaseType, String driverClass, String version);

    List<String> findDriverClasses(String driverKey);

    DriverLibraryVO uploadLibrary(String driverKey, MultipartFile file);

    void removeLibrary(String driverKey, int libraryIndex);
}
