/*
 * Records, per jar, which classes the swazzle pass changed and which it left alone, writes that as
 * a JSON rules file in the project directory, and reads the previous file back to decide what to
 * skip. The constructor loads the file once, so shouldSkipJar and shouldSkipClass answer from the
 * file as it stood then, not from classes added since. saveSwazzlingRules turns the collected maps
 * into rules, and deleteSwazzlingRulesFile removes the file without touching rules already in
 * memory.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SmartSwazzlingRulesBuilder {

    private static final String SWAZZLING_RULES_PATH = "%s/embrace-swazzling-rules.json";

    private static final String JAR_WILDCARD = "*";

    private static final Logger logger = Logger.newLogger(SmartSwazzlingRulesBuilder.class);

    private Context context;

    /**
     * Sorted maps and sets keep the written JSON in a stable order; only this map is written, the
     * swazzled map supplies just its keys.
     */
    private TreeMap<String, TreeSet<String>> unswazzledElements;

    private TreeMap<String, TreeSet<String>> swazzledElements;

    private HashMap<String, HashSet<String>> swazzlingRules;

    public SmartSwazzlingRulesBuilder(Context context) {
        this.unswazzledElements = new TreeMap<>();
        this.swazzledElements = new TreeMap<>();
        this.swazzlingRules = new HashMap<>();
        this.context = context;
        // Runs after the empty map is assigned, so a missing or undecodable file leaves that empty
        // map in place.
        loadSwazzlingRules();
    }

    /**
     * A null jar key is skipped and duplicate classes collapse in the set; a null class name makes
     * the TreeSet throw, which the catch only logs.
     */
    public void addUnswazzledClass(String jarPackage, String clazz) {
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to unswazzledClassed; null artifact", clazz));
            return;
        }

        try {
            if (unswazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                unswazzledElements.put(jarPackage, clazzes);
            } else {
                unswazzledElements.get(jarPackage).add(clazz);
            }
        } catch (Exception ex) {
            logger.info(String.format("Failed updating unswazzled Jar package set {%s} with class {%s}", jarPackage, clazz), ex);
        }

    }

    public void addSwazzledClass(String jarPackage, String clazz) {
        if (jarPackage == null) {
            logger.debug(String.format("Skipping adding class {%s} to swazzledClasses; null artifact", clazz));
            return;
        }

        try {
            if (swazzledElements.get(jarPackage) == null) {
                TreeSet<String> clazzes = new TreeSet<>();
                clazzes.add(clazz);
                swazzledElements.put(jarPackage, clazzes);
            } else {
                swazzledElements.get(jarPackage).add(clazz);
            }
        } catch (Exception ex) {
            logger.info(String.format("Failed updating swazzled Jar package set {%s} with class {%s}", jarPackage, clazz), ex);
        }

    }

    private String getSwazzlingRulesFilePath() {
        return String.format(SWAZZLING_RULES_PATH, context.getProject().getProjectDir().getAbsolutePath());
    }

    public void deleteSwazzlingRulesFile() {
        try {
            Files.delete(Paths.get(this.getSwazzlingRulesFilePath()));
        } catch (NoSuchFileException ex) {
            logger.info("Cannot delete swazzling rules file since it does not exist.");
        } catch (IOException ex) {
            logger.info("Failed deleting swazzling rules", ex);
        }
    }

    /**
     * A jar with no swazzled class gets its set replaced by the lone wildcard, marking the whole
     * jar skippable: {a.jar:[X,Y]} with no swazzled entry is written as {a.jar:[*]}, while a jar
     * with one swazzled class keeps [X,Y]. The sets are changed in place.
     */
    public void saveSwazzlingRules() {
        for (Map.Entry<String, TreeSet<String>> artifact : unswazzledElements.entrySet()) {
            if (!swazzledElements.containsKey(artifact.getKey())) {
                artifact.getValue().clear();
                artifact.getValue().add(JAR_WILDCARD);
            }
        }

        File swazzlingRulesFile = new File(getSwazzlingRulesFilePath());

        try (FileWriter fileWriter = new FileWriter(swazzlingRulesFile)) {
            fileWriter.write(new GsonBuilder().setPrettyPrinting().create().toJson(unswazzledElements));
            fileWriter.flush();

        } catch (IOException e) {
            // A write failure is rethrown and stops the build, unlike the failures this class only
            // logs.
            throw new SwazzlerException("Writing the swazzling rules file failed.", e);
        }
    }

    private void loadSwazzlingRules() {

        // A missing file raises an IOException and malformed JSON a Gson exception; both are
        // logged and the build goes on with no rules. Gson yields null for an empty file, hence
        // the null checks below.
        try (FileReader reader = new FileReader(getSwazzlingRulesFilePath())) {
            swazzlingRules = new Gson().fromJson(reader, new TypeToken<HashMap<String, HashSet<String>>>() {
            }.getType());
            logger.info("Smart swazzling rules found.");
        } catch (JsonIOException | JsonSyntaxException ex) {
            logger.warn(String.format("Failed decoding Swazzling Rules File %s ; skipping step.", ex));
        } catch (IOException | NoClassDefFoundError ex) {
            logger.info("Smart swazzling rules not found; skipping step.");
        }

    }

    /**
     * True only when the jar's rule is exactly the wildcard; a set holding the wildcard plus class
     * names does not skip the jar.
     */
    public boolean shouldSkipJar(String jarInput) {
        if (this.swazzlingRules == null) {
            return false;
        } else {
            return this.swazzlingRules.containsKey(jarInput)
                    && this.swazzlingRules.get(jarInput).size() == 1
                    && this.swazzlingRules.get(jarInput).contains(JAR_WILDCARD);
        }
    }

    /**
     * A wildcard-only rule skips no class here, since the wildcard is compared only as a literal
     * class name.
     */
    public boolean shouldSkipClass(String jarPackage, String name) {
        if (this.swazzlingRules == null) {
            return false;
        } else {
            return this.swazzlingRules.containsKey(jarPackage)
                    && this.swazzlingRules.get(jarPackage).contains(name);
        }
    }
}
