package com.evnetia.gritmold.core.interfaces;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Interface for media asset management and selection
 */
public interface MediaAssetProvider {
    
    /**
     * Select the best matching media asset based on filter criteria
     * @param filters Map of filter criteria
     * @return Path to the selected asset
     */
    Path selectAsset(Map<String, String> filters);
    
    /**
     * Get all available assets matching the given filters
     * @param filters Map of filter criteria
     * @return List of matching asset paths
     */
    List<Path> findMatchingAssets(Map<String, String> filters);
    
    /**
     * Check if an asset exists and is accessible
     * @param assetPath Path to check
     * @return true if asset exists and is accessible
     */
    boolean isAssetAvailable(Path assetPath);
}
