package com.zenvirel.nxauctionhouse;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Boots the stand-in server with the plug-in in a temporary folder; tests type console lines into
 * it, as a person would, and wait for the lines it prints.
 */
public abstract class StandInTestBase {

    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    @TempDir
    protected Path dir;
    protected StandInServer server;

    /** Starts with Vault and PlaceholderAPI, after writing the given config.yml settings. */
    protected void start(Object... settings) throws IOException {
        start(true, true, settings);
    }

    /**
     * Starts the server; settings are pairs of a dotted config.yml key and its value, written over
     * the bundled config.yml before the plug-in enables.
     */
    protected void start(boolean vault, boolean papi, Object... settings) throws IOException {
        if (settings.length > 0) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    Objects.requireNonNull(getClass().getResourceAsStream("/config.yml")), StandardCharsets.UTF_8));
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(dataFolder().resolve("config.yml").toFile());
        }
        server = StandInServer.start(dir, vault, papi);
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected Path dataFolder() {
        return dir.resolve("plugins").resolve("NxAuctionHouse");
    }

    protected File dataFile(String name) {
        return dataFolder().resolve(name).toFile();
    }

    /** Runs one statement on the plug-in's SQLite file. */
    protected void sql(String statement) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataFile("nxauctionhouse.db"));
             Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    /** Runs the console lines and returns the output index from before them. */
    protected int run(String... lines) {
        int mark = server.mark();
        for (String line : lines) {
            server.run(line);
        }
        return mark;
    }

    /** Runs the lines, then waits for a printed line in which the regex is found. */
    protected String expect(String regex, String... lines) {
        return await(run(lines), regex);
    }

    /** Waits up to 10 s for a line printed at index {@code from} or later in which the regex is found. */
    protected String await(int from, String regex) {
        return server.await(from, regex, 10_000);
    }

    /**
     * Runs the line again every 100 ms, up to 10 s, until it prints a line in which the regex is
     * found (for screens that fill in later and for work on a schedule); returns that line.
     */
    protected String poll(String regex, String line) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            int from = run(line);
            var lines = server.output();
            for (int i = from; i < lines.size(); i++) {
                if (pattern.matcher(lines.get(i)).find()) {
                    return lines.get(i);
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("\"" + line + "\" printed no line matching /" + regex + "/ within 10 s");
            }
            run("sleep 100");
        }
    }

    /** Asserts that no line printed since {@code from} contains the regex. */
    protected void assertNone(int from, String regex) {
        Pattern pattern = Pattern.compile(regex);
        var lines = server.output();
        for (int i = from; i < lines.size(); i++) {
            if (pattern.matcher(lines.get(i)).find()) {
                throw new AssertionError("Unexpected line: " + lines.get(i));
            }
        }
    }

    /** Joins the players and gives each the balance. */
    protected void players(double balance, String... names) {
        for (String name : names) {
            run("join " + name, "money " + name + " " + balance);
        }
    }

    /** Gives the seller the item, lists it with /ah sell and returns the new listing's id. */
    protected String sell(String seller, String material, String price) {
        run("give " + seller + " " + material);
        expect("\\[" + seller + "\\] Listed", seller + ": /ah sell " + price);
        return listingId(seller, material.replace('_', ' '));
    }

    /** The id of the seller's active listing of the material, read from /ah history. */
    protected String listingId(String seller, String itemName) {
        String line = expect("\\[" + seller + "\\] \\[ACTIVE\\] " + itemName + " .*\\(", seller + ": /ah history");
        Matcher m = UUID_PATTERN.matcher(line);
        if (!m.find()) {
            throw new AssertionError("No listing id in: " + line);
        }
        return m.group();
    }
}
