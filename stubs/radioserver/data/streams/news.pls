[playlist]
NumberOfEntries=2
File1=@BASE@/streams/stream.mp3?news
Title1=Morning News (main)
File2=@BASE@/streams/stream.mp3?news2
Title2=Morning News (second)
Version=2
