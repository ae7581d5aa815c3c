package com.torrevia.toddlerteasers;

// Held by the activity; it has nothing to show of its own.
public class AlertDialogManager
{
}
