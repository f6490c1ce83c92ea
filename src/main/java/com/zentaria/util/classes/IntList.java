package com.zentaria.util.classes;

/**
 * Another name of FlIntList.
 */
public class IntList extends FlIntList {
}
