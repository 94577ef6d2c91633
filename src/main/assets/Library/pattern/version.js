var fpsaPatternVersion = JSON.stringify({"version":{"MajorVersion":1,"MinorVersion":0,"BuildNumber":1001}});
