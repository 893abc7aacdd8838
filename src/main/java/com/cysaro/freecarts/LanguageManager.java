package com.cysaro.freecarts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads the message texts from lang/<language>.yml in the data folder. A key missing there is
 * taken from the English file inside the jar. Texts keep their '&' colour codes; the caller
 * translates them.
 */
public class LanguageManager {
    
    private final FreeCarts plugin;
    private String currentLanguage;
    private YamlConfiguration messages;
    private YamlConfiguration defaultMessages;
    
    public LanguageManager(FreeCarts plugin) {
        this.plugin = plugin;
        reload();
    }
    
    /**
     * Read the language from the config and load its file, saving it from the jar when absent
     */
    public void reload() {
        currentLanguage = plugin.getConfig().getString("language", "en");
        
        File file = new File(plugin.getDataFolder(), "lang/" + currentLanguage + ".yml");
        if (!file.exists()) {
            // Unknown languages fall back to English
            if (!hasResource("lang/" + currentLanguage + ".yml")) {
                currentLanguage = "en";
                file = new File(plugin.getDataFolder(), "lang/en.yml");
            }
            if (!file.exists()) {
                plugin.saveResource("lang/" + currentLanguage + ".yml", false);
            }
        }
        messages = YamlConfiguration.loadConfiguration(file);
        
        // English texts from the jar fill in missing keys
        defaultMessages = new YamlConfiguration();
        InputStream stream = plugin.getResource("lang/en.yml");
        if (stream != null) {
            defaultMessages = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }
    
    /**
     * Get the raw text of a key, or the key itself when no file has it
     */
    public String getMessage(String key) {
        String message = messages.getString(key);
        if (message == null) {
            message = defaultMessages.getString(key);
        }
        return message != null ? message : key;
    }
    
    /**
     * Get the text of a key with every {name} replaced by its value
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return message;
    }
    
    /**
     * Get the text of a key with one {placeholder} replaced
     */
    public String getMessage(String key, String placeholder, String value) {
        return getMessage(key).replace("{" + placeholder + "}", String.valueOf(value));
    }
    
    private boolean hasResource(String path) {
        try (InputStream stream = plugin.getResource(path)) {
            return stream != null;
        } catch (IOException e) {
            return true;
        }
    }
    
    public String getCurrentLanguage() {
        return currentLanguage;
    }
}
