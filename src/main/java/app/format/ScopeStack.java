/*
 * Keeps a stack of scopes, each a list of LabeledValue: find returns the newest entry with a
 * matching prefix, and add appends to the current scope, creating it on first use.
 */
package app.format;

import java.util.ArrayList;
import java.util.List;

public class ScopeStack
{
    public List<LabeledValue> currentScope;
    public List<List<LabeledValue>> scopes = new ArrayList();
    public int pendingScopes = 0;

    public LabeledValue find(String prefix) {
        if (prefix == null) {
            prefix = "";
        }

        // Scopes are searched from last to first and each one's entries in insertion order; null
        // placeholders are skipped, and a null prefix matches only an empty prefix.
        for (int i = scopes.size() - 1; i >= 0; i--) {
            List<LabeledValue> scope = scopes.get(i);
            if (scope == null) {
                continue;
            }
            for (int j = 0; j < scope.size(); j++) {
                LabeledValue nv = scope.get(j);
                if (prefix.equals(nv.prefix)) {
                    return nv;
                }
            }
        }
        return null;
    }

    public void add(LabeledValue nv) {
        if (currentScope == null) {
            if (pendingScopes > 0) {
                // This adds pendingScopes entries in all, so 3 adds two nulls and then the new
                // list.
                for (int i = 0; i < pendingScopes - 1; i++) {
                    scopes.add(null);
                }
                pendingScopes = 0;
            }
            currentScope = new ArrayList();
            scopes.add(currentScope);
        }
        currentScope.add(nv);
    }
}
