package com.brinovio.eapilpanorama.ui;

// TEMPORARY placeholder so that EPDeviceSettingActivity compiles on branch issue-8: the add-camera
// branch (issue-3-5) writes the real EPNamedCUActivity; on merge take theirs and drop this file.
public class EPNamedCUActivity extends org.brinovio.master.BrinovioActivity {
}
