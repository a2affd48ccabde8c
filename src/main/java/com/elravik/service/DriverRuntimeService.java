/*
 * Turns driver descriptors and their libraries into runtime state: library files are installed,
 * uploaded or deleted, scanned for driver classes, and exposed through class loaders chosen by
 * database type and version.
 */
package com.elravik.service;

import com.elravik.entity.DriverDescriptor;
import com.elravik.entity.DriverLibrary;
import com.elravik.vo.DriverFileInfoVO;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface DriverRuntimeService {

    DriverLibrary installLibrary(DriverDescriptor descriptor, DriverLibrary library);

    /**
     * Variant of installLibrary that takes a progress listener, whose stage, warning and telemetry
     * callbacks and cancellation flag it can use.
     */
    DriverLibrary installLibraryForTask(DriverDescriptor descriptor,
                                        DriverLibrary library,
                                        DriverDownloadTaskProgressListener progressListener);

    DriverLibrary storeUploadedJar(DriverDescriptor descriptor, MultipartFile file, int uploadIndex);

    List<String> findDriverClasses(DriverDescriptor descriptor, List<DriverLibrary> libraries);

    ClassLoader getDriverClassLoader(String databaseType, String version);

    ClassLoader getDriverClassLoader(String databaseType, String version, String preferredClass);

    void deleteLibraryFiles(DriverLibrary library);

    void deleteLibraryFilesAfterCommit(DriverLibrary library);

    void invalidate(String databaseType);

    List<DriverFileInfoVO> readFiles(DriverLibrary library);
}
