package com.pelsavio.appmanager.ui;

public enum SortMode {
    Name, Size, Freq
}
