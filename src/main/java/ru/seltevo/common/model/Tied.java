/*
 * An item tied to others by id: the ones it depends on and the ones it cannot stand beside.
 */
package ru.seltevo.common.model;

import java.util.Set;

public interface Tied
{
    Set<Integer> getDepends();

    Set<Integer> getIncompatible();
}
