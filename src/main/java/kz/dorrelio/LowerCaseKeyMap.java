package kz.dorrelio;

import java.util.HashMap;

class LowerCaseKeyMap extends HashMap<String, String> {
    
    final Registry owner;
    
    LowerCaseKeyMap(Registry registry) {
        owner = registry;
    }
    
    @Override
    public String put(String key, String value) {
        String s = (key == null ? key : key.toLowerCase());
        Registry.lowerCaseMap(owner).put(s, value);
        return super.put(key, value);
    }
}
