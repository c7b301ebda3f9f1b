/*
 * Stores blocked domains in the blacklist table and answers lookups against it. containsDomain
 * does an exact match. isBlacklisted also checks every parent domain of a host with three or more
 * labels, in one IN query. syncDomains makes the stored set match a given set by deleting rows
 * that are not in it and inserting the ones that are missing. Each method closes its query cursor
 * before it returns.
 */
package app.webapp;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.Dao;
import app.database.RowModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlacklistTable extends Dao {
    public BlacklistTable(DatabaseHelper helper) {
        super(helper);
    }

    @Override
    public String tableName() {
        return "blacklist";
    }

    @Override
    public String[] columns() {
        return new String[] {
                "_id",
                "domain"
        };
    }

    @Override
    public RowModel newItem() {
        return null;
    }

    @Override
    public boolean validate(ContentValues item) {
        if(!item.containsKey("domain")) {
            return false;
        }
        return true;
    }

    /**
     * True when at least one row holds exactly this domain. The column has no collation, so the
     * match is case-sensitive, and IS acts like = here.
     */
    public boolean containsDomain(String domain) {
        boolean inList = false;
        Cursor cursor = queryCursor(null, "domain IS ?", new String[] {domain}, null, null, null, null);
        if(cursor.getCount() > 0) {
            inList = true;
        }
        cursor.close();
        return inList;
    }

    public boolean isBlacklisted(String url) {
        // The host is split on dots. A host with one or two labels, such as example.com, falls
        // through to an exact match.
        String[] parts = url.split("\\.");
        boolean inList = false;

        // If domain has more than 2 parts, check each of its parent domains as well
        if(parts.length > 2) {
            // Generate list of all domain sub-strings to check
            List<String> domains = new ArrayList<>();

            StringBuilder sb;
            // Builds suffixes from the last two labels outward, so a.b.example.com yields
            // example.com, b.example.com and a.b.example.com. The last label on its own is never
            // checked.
            for(int i = parts.length - 2; i >= 0; i--) {
                sb = new StringBuilder();
                for(int j = i; j < parts.length; j++) {
                    sb.append(parts[j]).append(".");
                }
                String item = sb.toString();
                domains.add(item.substring(0, item.length() - 1));
            }

            sb = new StringBuilder();
            // Adds one placeholder per suffix, and the trailing comma is then cut off. Three
            // suffixes give domain IN  ( ?, ?, ?), so a stored match on any of them counts.
            sb.append("domain IN  (");
            for(int i = 0; i < domains.size(); i++) {
                sb.append(" ?,");
            }
            String selection = sb.toString();
            selection = selection.substring(0, selection.length() - 1) + ")";
            Cursor cursor = queryCursor(null, selection, domains.toArray(new String[domains.size()]), null, null, null, null);
            if(cursor.getCount() > 0) {
                inList = true;
            }
            cursor.close();
        } else {
            inList = containsDomain(url);
        }
        return inList;
    }


    public void syncDomains(Set<String> domainsWithWebappUsage) {

        // Retrieve a list of all stored blacklisted domains
        Set<String> past = new HashSet<>();

        Cursor pastCursor = queryCursor(null, null, null, null, null, null, null);
        if(pastCursor.moveToFirst()) {
            while (!pastCursor.isAfterLast()) {
                String storedDomain = pastCursor.getString(pastCursor.getColumnIndex("domain"));
                past.add(storedDomain);
                pastCursor.moveToNext();
            }
        }
        pastCursor.close();

        // Domains are compared exactly. A stored domain missing from the argument is deleted, and
        // the delete removes every row with that value, duplicates included.
        Set<String> pastToDelete = new HashSet<>();
        for(String storedDomain : past) {
            if(!domainsWithWebappUsage.contains(storedDomain)) {
                pastToDelete.add(storedDomain);
            }
        }

        // Delete stored domains that are not in the given set
        for(String domain : pastToDelete) {
            database.delete(tableName(), "domain IS ?", new String[] {domain});
        }

        // Insert the given domains that are not stored yet
        for(String domain : domainsWithWebappUsage) {
            // The schema puts no unique constraint on domain, so this check is what stops a domain
            // from being inserted twice. It costs one query per given domain.
            if(!containsDomain(domain)) {
                ContentValues values = new ContentValues();
                values.put("domain", domain);
                insert(values);
            }
        }
    }
}
