package com.apptimize;

/** A rule of a visual variant, held in the rule trie under the path of the views it applies to. */
abstract class Rule {
}
