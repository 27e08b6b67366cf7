/*
 * Stores entries under their original keys and mirrors each put into the owner's lowercase-key
 * map.
 */
package kz.dorrelio;

import java.util.HashMap;

class LowerCaseKeyMap extends HashMap<String, String> {
    
    final Registry owner;
    
    LowerCaseKeyMap(Registry registry) {
        owner = registry;
    }
    
    @Override
    public String put(String key, String value) {
        // A null key is passed through unchanged, while "Content-Type" is mirrored as
        // "content-type".
        String lowerCaseKey = key == null ? key : key.toLowerCase();
        Registry.lowerCaseMap(owner).put(lowerCaseKey, value);
        return super.put(key, value);
    }
}
