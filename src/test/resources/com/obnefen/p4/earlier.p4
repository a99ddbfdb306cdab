<?xml version="1.0" encoding="UTF-8"?>
<p4snapshot origin="shop" snapTime="1700000060000" timeSpan="60000">
<operation id="1" class="java.lang.Thread" name="run" module="java.base"/>
<operation id="2" class="com.example.Server" name="handle"/>
<operation id="3" class="com.example.Db" name="query"/>
<operation id="4" class="com.example.Cache" name="get"/>
<operation id="5" class="com.example.Main" name="main"/>
<operation id="6" class="com.example.Util" name="parse"/>
<call op="1" loader="0" count="1" self="0" total="200">
<call op="2" loader="1" count="1" self="40" total="200">
<call op="3" loader="1" count="1" self="100" total="100"></call>
<call op="4" loader="1" count="1" self="60" total="60"></call>
</call>
</call>
<call op="5" loader="2" count="1" self="100" total="400">
<call op="6" loader="2" count="5" self="250" total="250"></call>
<call op="4" loader="1" count="1" self="50" total="50"></call>
</call>
<peak op="2" loader="1" start="1700000050000" count="1" self="20" total="250">
<info key="thread" value="worker-1"/>
<peak op="3" loader="1" start="1700000050010" count="1" self="200" total="200"></peak>
<peak op="4" loader="1" start="1700000050210" count="1" self="30" total="30"></peak>
</peak>
</p4snapshot>
