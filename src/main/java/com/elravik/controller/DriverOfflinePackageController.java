/*
 * Accepts an uploaded offline package for one library of a driver and passes it, with the driver
 * key and library index, to DriverOfflinePackageService. It returns the resulting DriverLibraryVO.
 */
package com.elravik.controller;

import com.elravik.common.Result;
import com.elravik.driver.offline.DriverOfflinePackageService;
import com.elravik.vo.DriverLibraryVO;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/drivers")
@RequiredArgsConstructor
public class DriverOfflinePackageController {

    private static final Logger log = LoggerFactory.getLogger(DriverOfflinePackageController.class);

    private final DriverOfflinePackageService offlinePackageService;

    /**
     * Mapped under the same /api/drivers prefix as DriverCenterController; the request must be
     * multipart/form-data with a part named file.
     */
    @PostMapping(value = "/{driverKey}/libraries/{libraryIndex}/offline-package",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Result<DriverLibraryVO> importOfflinePackage(@PathVariable String driverKey,
                                                        @PathVariable int libraryIndex,
                                                        @RequestPart("file") MultipartFile file) {
        // When file is null, the name and size fall back to an empty string and 0 so the log line
        // does not fail; the file is still passed to importPackage as received.
        log.info("[driver-offline-package] import key={} index={} file={} size={}",
                driverKey, libraryIndex, file == null ? "" : file.getOriginalFilename(),
                file == null ? 0L : file.getSize());
        return Result.success(offlinePackageService.importPackage(driverKey, libraryIndex, file));
    }
}
