/*
 * Keeps named references in insertion order and finds them by name. Callers add each Reference
 * once through addReference and later fetch it with getReference.
 */
package com.galsanor.auctioneer.classes;

import java.util.ArrayList;

public class ReferencesStore
{
    private ArrayList<Reference> _refs = new ArrayList<Reference>();

    public void addReference(Reference reference)
    {
        _refs.add(reference);
    }

    /**
     *
     * @param refName
     * @return Объект справочника
     * @throws Exception
     */
    public Reference getReference(String refName) throws Exception{
        for (int i=0;i<_refs.size();i++)
        {
            // Linear scan that ignores case, so "Cities" finds "cities". On duplicate names the
            // first added wins. A null refName matches nothing and ends in the exception.
            if (_refs.get(i).getName().equalsIgnoreCase(refName))
                return _refs.get(i);
        }
        throw new Exception("\u0420\u040e\u0420\u0457\u0421\u0402\u0420\u00b0\u0420\u0406\u0420\u0455\u0421\u2021\u0420\u0405\u0420\u0451\u0420\u0454: "+refName+" \u0420\u0405\u0420\u00b5 \u0420\u0405\u0420\u00b0\u0420\u2116\u0420\u0491\u0420\u00b5\u0420\u0405");
    }
}
